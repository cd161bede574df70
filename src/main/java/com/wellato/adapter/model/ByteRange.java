package com.wellato.adapter.model;

import java.math.BigInteger;

/**
 * A range of bytes of a binary content (HTTP Range semantics: both ends inclusive, a missing end
 * means "up to the end", a missing start means "the last end bytes").
 */
public interface ByteRange {

    BigInteger getStartPosition();

    BigInteger getEndPosition();
}
