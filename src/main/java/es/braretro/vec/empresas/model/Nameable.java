/*
 * Declares a single getName accessor and extends Serializable; Group implements it.
 */
package es.braretro.vec.empresas.model;

import java.io.Serializable;

public interface Nameable extends Serializable {

	public String getName();

}
