package com.mellevex.east2westsdk.view;

/**
 * What a dialog calls with its answer.
 */
public interface Callable {

	void functionrun(Object paramT);
}
