/*
 * Declares a helper class whose body is empty.
 */
package com.elvera.wellspanmobileapp.Helpers;

public class DialogHelper {
}
