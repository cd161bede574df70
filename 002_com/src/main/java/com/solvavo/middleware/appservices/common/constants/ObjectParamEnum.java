package com.solvavo.middleware.appservices.common.constants;

/**
 * Names of the per-object parameters, matched by exact constant name.
 */
public enum ObjectParamEnum {
	storage,
	cache_timeOut,
	offline,
	softdelete_field,
	delta_context_field,
	conflict_policy,
	conflict_policy_class;
	/**
	 * Returns null for an unknown or null name; callers must check for it.
	 */
	public static ObjectParamEnum getObjectParamByValue(String objectParamName) {
		for (ObjectParamEnum objectParamEnum : ObjectParamEnum.values()) {
			if (objectParamEnum.name().equals(objectParamName)) {
				return objectParamEnum;
			}
		}
		return null;
	}
}
