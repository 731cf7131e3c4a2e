package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's error, handed to b_2.a(d).
 */
public class d {
}
