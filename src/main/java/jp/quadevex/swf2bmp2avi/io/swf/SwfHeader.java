/*
 * Mutable holder for parsed SWF header fields, with helpers that convert the stage size from twips
 * to pixels and dump every field as text.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfHeader {
	public byte[] signature_;
	public int version_;
	public int fileLength_;
	public SwfRect frameSize_;
	public int frameRate_dec_;
	public int frameRate_point_;
	public int frameCount_;
	
	@Override
	public String toString()
	{
		// Requires signature_ to hold at least three bytes and frameSize_ to be non-null;
		// otherwise this method throws.
		String s = super.toString() + "\n";
		s += "signature[0] \t:" + (char) signature_[0] + "\n";
		s += "signature[1] \t:" + (char) signature_[1] + "\n";
		s += "signature[2] \t:" + (char) signature_[2] + "\n";
		s += "version      \t:" + version_ + "\n";
		s += "fileLength   \t:" + fileLength_ + "\n";
		
		s += "frameSize.Nbits   \t:" + frameSize_.Nbits + "\n";
		s += "frameSize.Xmin   \t:" + frameSize_.Xmin + " ("+twipToPix(frameSize_.Xmin)+" px)\n";
		s += "frameSize.Xmax   \t:" + frameSize_.Xmax + " ("+twipToPix(frameSize_.Xmax)+" px)\n";
		s += "frameSize.Ymin   \t:" + frameSize_.Ymin + " ("+twipToPix(frameSize_.Ymin)+" px)\n";
		s += "frameSize.Ymax   \t:" + frameSize_.Ymax + " ("+twipToPix(frameSize_.Ymax)+" px)\n";
		
		// Both parts are printed as plain integers, so 24 and 0 gives "24.0", while a fractional
		// part of 50 prints ".50".
		s += "frameRate        \t:" + frameRate_dec_ + "." + frameRate_point_ + "\n";
		s += "frameCount_      \t:" + frameCount_ + "\n";
		
		return s;
	}
	
	/**
	 * Integer division by 20 truncates toward zero: 219 twips gives 10 px and -30 gives -1.
	 */
	public int twipToPix(int pTwipValue)
	{
		return (pTwipValue / 20);
	}
	
	public int getMaxWidthPix()
	{
		// Uses Xmax alone and ignores Xmin, so a stage with a non-zero origin is not offset.
		return twipToPix(frameSize_.Xmax);
	}
	
	public int getMaxHeightPix()
	{
		return twipToPix(frameSize_.Ymax);
	}
}
