package com.solvavo.middleware.utilities;

import java.util.Vector;

/**
 * A list that is safe to share between the threads of one session and can be stored with the
 * session in a distributed cache: every operation is synchronized and the list is serializable
 * (e.g. the backend cookies of a session).
 *
 * @param <E> the element type
 */
public class SynchronizedSerializableList<E> extends Vector<E> {

    private static final long serialVersionUID = 1L;
}
