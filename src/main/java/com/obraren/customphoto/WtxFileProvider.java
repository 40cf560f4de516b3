/*
 * Empty FileProvider subclass, giving the app its own provider class.
 */
package com.obraren.customphoto;

import androidx.core.content.FileProvider;

public class WtxFileProvider extends FileProvider {
}
