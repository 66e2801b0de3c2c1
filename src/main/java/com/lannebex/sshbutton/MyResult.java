/*
 * Carries one SSH run's outcome from SSHCommand to the widget's handler.
 */
package com.lannebex.sshbutton;

public class MyResult {

	String errorMessage;
	String errorNumber;
	int returnStatus;
	int returnPosition;
	
}
