package com.solvavo.middleware.appservices.common.constants;

import com.solvavo.middleware.appservices.common.dataaccess.dto.ResponseDto;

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
	conflict_policy_class,
	uploadCache;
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

	/**
	 * Copies an app config value into the matching field of the metadata response: only offline,
	 * uploadCache and conflict_policy travel in the response, the other params are skipped.
	 */
	public void setInResponseDto(ResponseDto responseDto, String value) {
		switch (this) {
		case offline:
			responseDto.setOffline(value);
			break;
		case uploadCache:
			responseDto.setUploadCache(value);
			break;
		case conflict_policy:
			responseDto.setConflict_policy(value);
			break;
		default:
			break;
		}
	}
}
