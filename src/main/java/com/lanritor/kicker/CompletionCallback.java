/*
 * Single-method callback that receives one asynchronous result of type T.
 */
package com.lanritor.kicker;

public abstract class CompletionCallback<T>
{
	abstract void onComplete(T result);
}
