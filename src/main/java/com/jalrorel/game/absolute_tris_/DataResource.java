/*
 * Adds to SaveWriter and Disposable a method that opens the data as a DataInputStream.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.DataInputStream;
import java.io.IOException;

public abstract interface DataResource
extends SaveWriter,
Disposable {
    public abstract DataInputStream openDataInput() throws IOException;
}
