/*
 * Declares three static native methods whose bodies sit in the native library loaded by
 * _INDEX_APPLICATION's static block, plus three public static int fields that start at 0. Two
 * methods take input and output paths and numeric settings, the third takes a single int, and each
 * returns an int.
 */
package box.media.audiator.jni;

public class _INDEX_JNI
{
	public static   int 		_PROGRESS   	 = 0;
	public static   int 		_INTERRUPT_C     = 0;
	public static   int 		_INTERRUPT_JAVA  = 0;
	
	public native static int 	naBoost(String linpath,String loutpath,double loffsetIN,int lMp3SampleRatelibOut,int lMp3ChannelslibOut,int lMp3BitRatelibOut,int lMp3QualitylibOut,double dBBoost,String plogPath) 	;
	public native static int 	naBoostInterrupt(int interrupt) 																															;
	public native static int 	naACut(String pInputFile,String pOutputfile,double start,int Mp3SampleRatelibOut,int Mp3ChannelslibOut,int Mp3BitRatelibOut,int Mp3QualitylibOut,double end,double fadetime,int offsetIN,int offsetOUT,String plogPath) 		;
}
