/*
 * Mutable holder of one bitmap's metadata: a check flag, a type code, the file name and full path,
 * width, height, bit depth and a last-modified time. MovieCreator reads the full path of each
 * frame and fills in the size and depth of the first entry from its header.
 */
package jp.quadevex.swf2bmp2avi.plugin;

public class BmpInfo {

	private boolean isCheck_;
	private int type_;
	private String fileName_;
	private String fileFullPath_;
	private int width_;
	private int height_;
	/**
	 * Filled by MovieCreator from BmpBinaryAccess.getBitCount(), so it holds bits per pixel.
	 */
	private int deep_;
	private long lastModified_;
	public BmpInfo() {
		super();
	}
	
	public boolean isCheck() {
		return isCheck_;
	}
	public void setCheck(boolean pIsCheck) {
		this.isCheck_ = pIsCheck;
	}
	public int getType() {
		return type_;
	}
	public void setType(int pType) {
		this.type_ = pType;
	}
	public String getFileName() {
		return fileName_;
	}
	public void setFileName(String pFileName) {
		this.fileName_ = pFileName;
	}
	public int getWidth() {
		return width_;
	}
	public void setWidth(int pWidth) {
		this.width_ = pWidth;
	}
	public int getHeight() {
		return height_;
	}
	public void setHeight(int pHeight) {
		this.height_ = pHeight;
	}
	public int getDeep() {
		return deep_;
	}
	public void setDeep(int pDeep) {
		this.deep_ = pDeep;
	}
	public long getLastModified() {
		return lastModified_;
	}
	public void setLastModified(long pLastModified) {
		this.lastModified_ = pLastModified;
	}
	public String getFileFullPath() {
		return fileFullPath_;
	}
	public void setFileFullPath(String pFileFullPath) {
		this.fileFullPath_ = pFileFullPath;
	}

}
