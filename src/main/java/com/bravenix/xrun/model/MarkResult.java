/*
 * Callback for mark and unmark requests: markSuccess on an "ok" reply, or markFault with an error
 * code otherwise.
 */
package com.bravenix.xrun.model;

public interface MarkResult {
	void markSuccess();
	void markFault(int error);
}
