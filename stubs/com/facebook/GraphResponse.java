/* Stand-in for the Facebook SDK's GraphResponse, written for this project (the real SDK is not served by any registry here):
 * an empty response passed along with the result object. */
package com.facebook;

public class GraphResponse {
}
