package com.cylenex.syncapp;

/**
 * The main screen's presenter. The screen keeps its logic itself, so there is nothing in it yet.
 */
public class MainActivityPresenter {
}
