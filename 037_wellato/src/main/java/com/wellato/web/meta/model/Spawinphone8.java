/*
 * Adds no members; gives MetaConfig's spawinphone8 section its own CommonProps subtype.
 */
package com.wellato.web.meta.model;

@SuppressWarnings("nls")
public class Spawinphone8 extends CommonProps {

}
