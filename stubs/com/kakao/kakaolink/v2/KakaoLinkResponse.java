/* Stand-in for the Kakao SDK's KakaoLinkResponse, written for this project (the real SDK is not served by any registry here):
 * an empty success result. */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
