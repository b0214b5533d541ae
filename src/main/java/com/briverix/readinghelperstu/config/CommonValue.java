/*
 * Lazily created singleton holding string codes for assignment types; the codes are static
 * constants, so callers can read them without getInstance.
 */
package com.briverix.readinghelperstu.config;

/**
 * 公用常量类
 */
public class CommonValue {

	private static CommonValue commonValue=null;

	public static CommonValue getInstance(){
		if(commonValue == null){
			commonValue =new CommonValue();
			return commonValue;
		}
		return commonValue;
	}
	
    /**作业类型 DEL_WorkTypeans  1朗读   2 默写  3 计算  */
    public final static String DEL_WorkType_ReadAloud = "1";
    public final static String DEL_WorkType_Dictation = "2";
    public final static String DEL_WorkType_Arithmetic = "3";
	
}
