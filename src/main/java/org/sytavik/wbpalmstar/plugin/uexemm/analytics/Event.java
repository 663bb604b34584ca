package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * A custom begin/end event. m_totalTime stays -1 until endEvent sets it, which marks the event as
 * finished and ready to be reported.
 */
class Event {
	int m_type;
	long m_beginTime_int;
	int m_clickNum;
	String m_dict;
	/**
	 * Keep -1 as the default; it is what an unfinished event means.
	 */
	long m_totalTime = -1;
}
