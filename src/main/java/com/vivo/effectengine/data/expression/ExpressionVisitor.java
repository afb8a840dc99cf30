/*
 * An empty abstract base for visitors; it declares no visit methods.
 */
package com.vivo.effectengine.data.expression;

public abstract class ExpressionVisitor {
}
