/*
 * Returns one OdataUriParserHelper as the shared IUriParser, built on the first getUriParser call
 * and reused after that.
 */
package com.wellato.foundation.common.factory;

import com.wellato.foundation.common.query.IUriParser;
import com.wellato.foundation.common.query.OdataUriParserHelper;

public class UriParserFactory {
	private static IUriParser iUriParser;

	public static IUriParser getUriParser() {
		if (null == iUriParser) {
			iUriParser = new OdataUriParserHelper();
		}
		return iUriParser;
	}
}
