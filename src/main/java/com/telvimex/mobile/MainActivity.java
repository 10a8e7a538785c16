/*
 * Declares the launch activity as a plain WalkingActivity subclass.
 */
package com.telvimex.mobile;

import com.telvimex.mobile.walking.WalkingActivity;

public class MainActivity extends WalkingActivity {}
