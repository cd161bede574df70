package com.solvavo.middleware.xml;

/**
 * The top of a selected XPath expression; {@link #e} holds the expression itself.
 */
public class UnionExpr extends Expr {

	/** The expression this union wraps: a {@link FuncExpr} for a function call, else a plain Expr. */
	public Expr e;

	public UnionExpr(Expr e) {
		super(e.toString());
		this.e = e;
	}

	@Override
	public boolean isNumerical() {
		return e.isNumerical();
	}

	@Override
	public boolean isBoolean() {
		return e.isBoolean();
	}

	@Override
	public boolean isString() {
		return e.isString();
	}

	@Override
	public boolean isNodeSet() {
		return e.isNodeSet();
	}
}
