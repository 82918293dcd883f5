/*
 * Declares Java entry points into two native libraries for audio preprocessing (amplification,
 * frame analysis, signal and noise levels) and end-point detection, plus enums and wrappers that
 * convert between those calls' ints and typed values. The libraries load when the class is first
 * initialized, so touching any member first triggers loading. ASASInitEndPointerWrap sets up the
 * end pointer from a sensitivity level, and ASASGetEPTagWarp then classifies each audio buffer as
 * no change, utterance start or utterance end.
 */
package com.valbelia.asas;

import android.util.Log;

public class ASASUtil {
  public enum PreprocAnalyzeResult {
	none(0),
	p_pop(1),
    ;
	
	public int value;
	private PreprocAnalyzeResult(int value) {
	  this.value = value;
	}	
  }
  /**
   * Each constant's level is a mutable field, and an enum constant is a single shared instance, so
   * increaseLevel or decreaseLevel on one constant changes it for every holder in the process.
   */
  public enum EPLevel {
	low_sense(0),
	medium_sense(1),
	high_sense(2),
    ;
	int level;
	private EPLevel(int level) {
	  this.level = level;
	}
	/**
	 * Clamps to the range 0 to 2: from 2 it stays 2, otherwise it goes up by one.
	 */
	public void increaseLevel()
	{
		if(level>=2)
			level=2;
		else
		{
			level++;
		}
	}
	/**
	 * Clamps at 0: from 0 it stays 0, otherwise it drops by one.
	 */
	public void decreaseLevel()
	{
		if(level<=0)
		{
			level=0;
		}
		else
		{
			level--;
		}
	}
	
  }
  public enum EPTag {
    none(0),
    utt_begin(1),
    utt_end(2),
      ;
    
	public int value;
    private EPTag(int value) {
      this.value = value;
    }
  }
  
public native static void ASASInitPreProcAudio();
public native static void PreProcClear();
public native static void PreProcAmplifyShorts(short[] dst, int dstOfs, short[] src, int srcOfs);
public native static int PreProcAnalyzeFrames(short[] instack, int instack_size);
public native static void PreProcAgeStatistics();
public native static void PreProcSetAmpFactor(double f);
public native static double PreProcPredictFactor();
public native static double PreProcGetSNR();
public native static double PreProcGetAmpFactor();
public native static short PreProcGetSignalLevel();
public native static short PreProcGetBackgroundNoise();

public native static int ASASInitEndPointer(int nStartFreq, int nFormat);
public native static int ASASGetEPTag(short[] buffer, int size);
public native static double GetSignalLevel();
public native static double GetBackgroundNoise();
public native static boolean SetSignalAndNoise(double signal, double noise);

public native static int GetMaxiPause();
public native static boolean SetMaxiPause(long maxiPause);
public native static boolean SetReferenceWaveLength(int wavenlength_ms);

public native static boolean IsUttBeginOnStart();

/**
 * Passes the level's current numeric level, which increaseLevel or decreaseLevel may have moved,
 * as the first native argument; the native return value is dropped.
 */
public static void ASASInitEndPointerWrap(EPLevel level, int nFormat) {
	ASASInitEndPointer(level.level, nFormat);
}


/**
 * Any native value other than 0, 1 or 2 is logged as a warning and treated as none, so callers
 * always get a non-null tag.
 */
public static EPTag ASASGetEPTagWarp(short[] buffer, int size) {
	int tag = ASASGetEPTag(buffer, size);
	if (tag == EPTag.none.value)
	  return EPTag.none;
	else if (tag == EPTag.utt_begin.value)
	  return EPTag.utt_begin;
	else if (tag == EPTag.utt_end.value)
	  return EPTag.utt_end;
	else {
	  Log.w("ASASGetEPTagWarp", "Unexpected tag value " + tag);
	  return EPTag.none;
	}
}

static {
    // ASAS is loaded before ASAS3Bridge; if either cannot be loaded, class initialization fails
    // with an UnsatisfiedLinkError and no native method here can be called.
    System.loadLibrary("ASAS");
    System.loadLibrary("ASAS3Bridge");
}
}
