package com.solvavo.middleware.xml;

/**
 * A compiled XPath expression as the AutoPilot sees it: its text and the kind of value it gives.
 * The top-level expression an AutoPilot returns is a {@link UnionExpr}; a function call at the top
 * is a {@link FuncExpr}, anything else (a location path or an operator expression) is a plain Expr.
 */
public class Expr {

	private final String text;

	public Expr(String text) {
		this.text = text;
	}

	/** True when the expression gives a number. Unknown for a plain expression, so false. */
	public boolean isNumerical() {
		return false;
	}

	/** True when the expression gives a boolean. */
	public boolean isBoolean() {
		return false;
	}

	/** True when the expression gives a string. */
	public boolean isString() {
		return false;
	}

	/** True when the expression selects nodes (it is not a function call). */
	public boolean isNodeSet() {
		return true;
	}

	@Override
	public String toString() {
		return text;
	}
}
