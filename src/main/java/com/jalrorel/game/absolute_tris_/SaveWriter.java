/*
 * Supplies a stream for saved data; implementations are also Disposable.
 */
package com.jalrorel.game.absolute_tris_;

import java.io.DataOutputStream;
import java.io.IOException;

public interface SaveWriter extends Disposable
{
	public DataOutputStream openOutputStream() throws IOException;

}
