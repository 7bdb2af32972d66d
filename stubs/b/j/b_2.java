package b.j;

import android.app.Application;

/**
 * Stand-in for the outside multidex base application that BSTBBaseApplication extends: a plain
 * Application, since the host loads every class from one class path.
 */
public class b_2 extends Application {}
