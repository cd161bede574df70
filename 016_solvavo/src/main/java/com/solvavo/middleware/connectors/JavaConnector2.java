package com.solvavo.middleware.connectors;

/**
 * {@link JavaConnector2} behaves exactly like {@link JavaConnector}.
 *
 */
public class JavaConnector2 extends JavaConnector
{
	// DO NOTHING
}
