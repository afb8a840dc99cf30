/*
 * Declares an abstract type with no members or behaviour.
 */
package com.vivo.effectengine;

public abstract class EngineMarker {
}
