/*
 * Holds the metadata of a raw raster file: path, width and height, bits per sample, samples per
 * pixel, byte order, upper-left corner, pixel scale, value range and format tags. Processing steps
 * such as FCC2NCC read and fill it through plain getters and setters.
 */
package veltatix;

import java.io.File;
import java.nio.ByteOrder;

public class FileDetails {
	
	String filename;
	File fileObject;
	/**
	 * bpp is bits per sample, of which FCC2NCC uses bpp/8 bytes; spp is the number of bands in
	 * each row.
	 */
	int width,height, bpp, spp;
	ByteOrder byteOrder;
	
	double ulX, ulY, PixelScaleX, PixelScaleY;
	double min, max;
	int SampleFormat;
	String DataType;
	String displayBandCombination;
	
	/**
	 * Sets everything to empty or zero, with little-endian byte order and SampleFormat 4.
	 */
	FileDetails() {
		fileObject = null;
		filename = null;
		width = 0;
		height = 0;
		bpp = 0;
		spp = 0;
		byteOrder = ByteOrder.LITTLE_ENDIAN;
		ulX = 0.0;
		ulY =  0.0;
		PixelScaleX = 0.0;
		PixelScaleY = 0.0;
		min = 0.0;
		max = 0.0;
		displayBandCombination = null;
		SampleFormat = 4;
		DataType = null;
	}
	
	/**
	 * min, max, SampleFormat, DataType and displayBandCombination keep Java defaults (0.0, 0,
	 * null), so SampleFormat here is 0, not the 4 set by the no-argument constructor.
	 */
	FileDetails(String FileName) {
		this.fileObject = new File(FileName);
		this.filename = FileName;
		width = 0;
		height = 0;
		bpp = 0;
		spp = 0;
		byteOrder = ByteOrder.LITTLE_ENDIAN;
		ulX = 0.0;
		ulY =  0.0;
		PixelScaleX = 0.0;
		PixelScaleY = 0.0;
	}
	
	boolean setFileName(String FileName) {
		this.filename = FileName;
		this.fileObject = new File(FileName);
		return true;
	}
	
	String getFileName() {
		return this.filename;
	}
	
	/**
	 * Returns the stored name unchanged; it is absolute only when it was set through
	 * setFileObject.
	 */
	String getAbsoluteFileName() {
		return this.filename;
	}
	
	boolean setFileObject(File fileObject) {
		this.fileObject = fileObject;
		// A null File leaves the old filename in place.
		if(this.fileObject != null )
			this.filename = fileObject.getAbsolutePath(); 
		return true;
	}
	
	File getFileObject() {
		return this.fileObject;
	}
	
	public String toString() {
		return this.filename;
	}
	
	int getWidth() {
		return this.width;
	}
	
	void setWidth(int Width) {
		this.width = Width;
	}
	
	int getHeight() {
		return this.height;
	}

	void setHeight(int Height) {
		this.height = Height;
	}
	
	int getBPP() {
		return this.bpp;
	}

	void setBPP(int BPP) {
		this.bpp = BPP;
	}
	
	int getSPP() {
		return this.spp;
	}

	void setSPP(int SPP) {
		this.spp = SPP;
	}

	ByteOrder getByteOrder() {
		return this.byteOrder;
	}
	
	void setByteOrder(ByteOrder byteorder) {
		this.byteOrder = byteorder;
	}

	void setUpperLeftCorner(double lon, double lat) {
		this.ulX = lon;
		this.ulY = lat;
	}

	double[] getUpperLeftCorner() {
		// A new array is built on each call, ordered longitude then latitude.
		double[] longlat = new double[2];
		longlat[0] = this.ulX;
		longlat[1] = this.ulY;
		return longlat;
	}

	void setUpperLeftLongitude(double lon) {
		this.ulX = lon;
	}
	
	void setUpperLeftLatitude(double lat) {
		this.ulY = lat;
	}

	double getUpperLeftLongitude() {
		return this.ulX;
	}
	
	double getUpperLeftLatitude() {
		return this.ulY;
	}	
	
	void setPixelScaleX(double scaleX) {
		this.PixelScaleX = scaleX;
	}

	double getPixelScaleX() {
		return this.PixelScaleX;
	}

	void setPixelScaleY(double scaleY) {
		this.PixelScaleY = scaleY;
	}

	double getPixelScaleY() {
		return this.PixelScaleY;
	}
	
	void setMinPixelValue(double val) {
		this.min = val;
	}

	double getMinPixelValue() {
		return this.min;
	}

	void setMaxPixelValue(double val) {
		this.max = val;
	}

	double getMaxPixelValue() {
		return this.max;
	}
	
	void setDisplayBandCombination(String BandCombo) {
		// The value is copied; a null argument throws NullPointerException.
		this.displayBandCombination = new String(BandCombo);
	}
	
	String getDisplayBandCombination() {
		return this.displayBandCombination;
	}
	
	int getSampleFormat() {
		return this.SampleFormat;
	}

	void setSampleFormat(int val) {
		this.SampleFormat = val;
	}

	void setDataType(String str) {
		this.DataType = new String(str);
	}

	String getDataType() {
		return this.DataType;
	}

}
