/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils): the kind of
 * evaluation a request asks for (its values are named by no caller). */
package com.altemex.edu.oraleval.sdk.sep15.utils;

public enum OralEvalEnum {
}
