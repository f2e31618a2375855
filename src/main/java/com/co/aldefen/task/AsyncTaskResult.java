/*
 * Holds the outcome shared by the tasks in this package: a success flag that defaults to false, an
 * optional error message, and an error category that starts as NoError.
 * setErrorStatusKindFromExcep maps common network exception types onto that category.
 */
package com.co.aldefen.task;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class AsyncTaskResult {
	public static enum ErrorStatusKind {
		NoError,
		NetworkNotAvailable,
		ServerConnectionTimeout,
		ServerSocketTimeout,
		ServerError,
		FetalError
	}
	
	protected boolean isSuccessful;
	
	protected String errorMessage;
	
	protected ErrorStatusKind errorStatusKind;
	
	public AsyncTaskResult() {
		errorStatusKind = ErrorStatusKind.NoError;
	}
	
	public boolean isSuccessful() {
		return isSuccessful;
	}
	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public ErrorStatusKind getErrorStatusKind() {
		return errorStatusKind;
	}
	public void setErrorStatusKind(ErrorStatusKind errorStatusKind) {
		this.errorStatusKind = errorStatusKind;
	}
	
	/**
	 * SocketException and its subclasses are tested first and map to ServerConnectionTimeout.
	 * SocketTimeoutException is not a SocketException, so it reaches its own branch and maps to
	 * ServerSocketTimeout. Anything else, including null, falls through to FetalError.
	 */
	public void setErrorStatusKindFromExcep(Exception ex) {
		if (ex instanceof SocketException) {
			this.errorStatusKind = ErrorStatusKind.ServerConnectionTimeout;
		}
		else if (ex instanceof ConnectTimeoutException) {
			this.errorStatusKind = ErrorStatusKind.ServerConnectionTimeout;
		}
		else if (ex instanceof SocketTimeoutException) {
			this.errorStatusKind = ErrorStatusKind.ServerSocketTimeout;
		}
		else {
			this.errorStatusKind = ErrorStatusKind.FetalError;
		}
	}

}
