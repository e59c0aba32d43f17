package com.obtatec.ad.sdkbase.common.gifView;

/**
 * 在gif图片解码过程中的回调函数接口
 * 
 *         因为要显示解码后的图片，所以解码需要在UI线程之外的线程实现，在gif解码过程中需要通过这个接口实现两个方法的回调。
 *         如果要实现gif图片的控制可以通过在这个接口增加回调方法实现。
 * 
 */
public interface GifAction {
	/**
	 * 解码过程中内存不足时被调用
	 */
	public void onOOM(byte[] data);

	/**
	 * 解码完成后被调用
	 */
	public void parseOk(boolean parseStatus, int frameIndex);
}
