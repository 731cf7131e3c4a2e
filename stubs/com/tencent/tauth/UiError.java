package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's error, handed to IUiListener.onError.
 */
public class UiError {
}
