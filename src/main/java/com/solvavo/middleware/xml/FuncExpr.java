package com.solvavo.middleware.xml;

import java.util.Arrays;
import java.util.List;

/**
 * A call to one of the XPath 1.0 core functions at the top of an expression. {@link #opCode} is
 * the function's place in {@link #NAMES} (count is 2), and the three flags tell which kind of
 * value it gives; they are both fields and methods, as the callers read either.
 */
public class FuncExpr extends Expr {

	/** The core functions, in op-code order. */
	public static final List<String> NAMES = Arrays.asList("last", "position", "count", "local-name",
			"namespace-uri", "name", "string", "concat", "starts-with", "contains", "substring-before",
			"substring-after", "substring", "string-length", "normalize-space", "translate", "boolean", "not",
			"true", "false", "lang", "number", "sum", "floor", "ceiling", "round");

	private static final List<String> NUMERICAL = Arrays.asList("last", "position", "count", "string-length",
			"number", "sum", "floor", "ceiling", "round");
	private static final List<String> BOOLEAN = Arrays.asList("starts-with", "contains", "boolean", "not", "true",
			"false", "lang");

	public final int opCode;
	public final boolean isNumerical;
	public final boolean isBoolean;
	public final boolean isString;
	private final String name;

	/**
	 * @param name the function name, one of {@link #NAMES}
	 * @param text the whole call as written
	 */
	public FuncExpr(String name, String text) {
		super(text);
		this.name = name;
		this.opCode = NAMES.indexOf(name);
		this.isNumerical = NUMERICAL.contains(name);
		this.isBoolean = BOOLEAN.contains(name);
		this.isString = opCode >= 0 && !isNumerical && !isBoolean;
	}

	/** The function name. */
	public String getName() {
		return name;
	}

	@Override
	public boolean isNumerical() {
		return isNumerical;
	}

	@Override
	public boolean isBoolean() {
		return isBoolean;
	}

	@Override
	public boolean isString() {
		return isString;
	}

	@Override
	public boolean isNodeSet() {
		return false;
	}
}
