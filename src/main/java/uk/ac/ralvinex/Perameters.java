package uk.ac.ralvinex;

/**
 * Immutable holder for the analysis settings. Every value is fixed at construction and has no
 * setter.
 */
public class Perameters {

	private double microns;
	private double frameInterval;
	private double sparkThreshold;
	private double GaussianThreshold;
	private double spacialThreshold;
	
	private int norm1;
	private int norm2;
	private int COM;
	private int boxD;
	private int boxO;
	
	private int medDimension;
	
	
	
	private boolean GaussianEnabled;
	private boolean spacialFilterEnabled;
	private boolean medianSubtractionEnabled;
	private boolean differencingEnabled;
	private boolean advDefEnabled;
	/**
	 * The argument order differs from the field order. Several adjacent arguments share a type
	 * (Norm1/Norm2, boxd/boxo, GFitD/spacialD), so swapping them still compiles and silently mixes
	 * the settings up.
	 */
	public Perameters(double microns,int Norm1, int Norm2, double frameInterval, int com,int boxd ,int boxo, int MF, double sparkT, double GFitD, boolean GFitB, double spacialD, boolean spacialB, boolean median, boolean Differencing, boolean AdvDef){
		this.microns = microns;
		this.frameInterval = frameInterval;
		this.sparkThreshold = sparkT;
		this.GaussianThreshold = GFitD;
		this.spacialThreshold = spacialD;
		this.norm1 = Norm1;
		this.norm2 = Norm2;
		this.COM = com;
		this.boxD = boxd;
		this.boxO = boxo;
		this.medDimension = MF;
		this.GaussianEnabled = GFitB;
		this.spacialFilterEnabled = spacialB;
		this.medianSubtractionEnabled = median;
		this.differencingEnabled = Differencing;
		this.advDefEnabled = AdvDef;
	}
	/**
	 * Returns the microns per pixel size.
	 * @return microns
	 */
	public double getMicronsPerPixel(){
		return microns;
	}
	/**
	 * Returns the frame interval in ms.
	 * @return frameInterval
	 */
	public double getFrameInterval()
	{
		return frameInterval;
	}
	/**
	 * Gets the threshold to determine if there is a spark.
	 * @return sparkThreshold
	 */
	public double getSparkThreshold()
	{
		return sparkThreshold;
	}
	/**
	 * Gets the threshold to determine if there is a spark using Gaussian Parameters.
	 * Returns 0 when Gaussian thresholding is disabled.
	 * @return GaussianThreshold
	 */
	public double getGThreshold()
	{
		if(GaussianEnabled)
		{
			return GaussianThreshold;
		}else
		{
			return 0.0;
		}
	}
	/**
	 * Gets the threshold to determine if there is a spark using Spacial Parameters.
	 * @return spacialThreshold
	 */
	public double getSThreshold()
	{
		// Unlike getGThreshold, this returns the value even when the spatial filter is disabled,
		// so callers must check spacialEnabled() themselves.
		return spacialThreshold;
	}
	/**
	 * Gets the number of frames used in normalisation in final image.
	 * @return norm1
	 */
	public int getNorm1()
	{
		return norm1;
	}
	/**
	 * Gets the number of frames used in final image normalisation.
	 * @return norm2
	 */
	public int getNorm2()
	{
		return norm2;
	}
	/**
	 * Gets the maximum movement per frame allowed.
	 * @return COM
	 */
	public int getCOMTolerance()
	{
		return COM;
	}
	/**
	 * Gets the inner box dimensions.
	 * @return boxD
	 */
	public int getBoxDDimension()
	{
		return boxD;
	}
	/**
	 * Gets the outer box dimensions.
	 * @return boxO
	 */
	public int getBoxODimension()
	{
		return boxO;
	}
	/**
	 * Gets the median filter dimensions.
	 * @return medDimension
	 */
	public int getMFDimension()
	{
		return medDimension;
	}
	/**
	 * Determines if the Gaussian thresholding is being used.
	 */
	public boolean gaussianEnabled()
	{
		return GaussianEnabled;
	}
	/**
	 * Determines if the differencing of frames algorithm is enabled.
	 */
	public boolean differencingEnabled()
	{
		return differencingEnabled;
	}
	/**
	 * Determines if the advance defaulting is enabled.
	 */
	public boolean advDefEnabled()
	{
		return advDefEnabled;
	}
	public boolean medianSubtractionEnabled()
	{
		return medianSubtractionEnabled;
	}
	/**
	 * Determines if the Spacial filter is being used.
	 */
	public boolean spacialEnabled()
	{
		return spacialFilterEnabled;
	}
}
