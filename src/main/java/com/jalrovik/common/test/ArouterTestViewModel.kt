/*
 * An empty view model that gives the test activity its BaseViewModel type.
 */
package com.jalrovik.common.test

import com.jalrovik.common.base.BaseViewModel

class ArouterTestViewModel :
    BaseViewModel() {
}
