/*
 * Abstract base that makes every bean both Parcelable and Serializable.
 */
package com.selvonor.handprogramlession.b;

import android.os.Parcelable;

import java.io.Serializable;

abstract public class BaseBean implements Parcelable, Serializable {
}
