package com.wellato.adapter.commons.objects;

import java.io.Serializable;

/**
 * What an adapter hands back (in the context under "POLL_INFO") when its call is still running:
 * the middleware answers 202, keeps this object in the session under a new poll id and puts it
 * back into the context when the client polls with that id, so the adapter can carry on. Its
 * content is the adapter's own; the middleware only stores it, hence it is serializable.
 */
public class PollingInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
