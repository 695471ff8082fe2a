package de.pelrivo.radio1.utils;

import de.pelrivo.webapp.library.utils.UIHelper;

/**
 * radio1's UI helper, handed to the library by Application.getUiHelperInternal.
 */
public class OrientationHelper extends UIHelper {
}
