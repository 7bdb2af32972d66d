/*
 * Declares an empty class whose behaviour comes entirely from its superclass b_2.
 */
package com.talnemex.bstb;

import b.j.b_2;

public class BSTBBaseApplication extends b_2 {}
