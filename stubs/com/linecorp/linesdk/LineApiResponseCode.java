// Stand-in for the LINE SDK's LineApiResponseCode (com.linecorp.linesdk), which is not served: how a
// LINE login ended.
package com.linecorp.linesdk;

/**
 * Three of the SDK's codes; it also has network and server errors.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
