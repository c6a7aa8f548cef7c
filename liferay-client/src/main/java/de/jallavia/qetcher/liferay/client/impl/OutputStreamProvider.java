/*
 * Contract for obtaining an OutputStream for a given job and one of its conversion files.
 */
package de.jallavia.qetcher.liferay.client.impl;

import de.jallavia.qetcher.client.model.v1.ConversionFile;
import de.jallavia.qetcher.client.model.v1.Job;

import java.io.OutputStream;

public interface OutputStreamProvider {

	OutputStream getOutputStream(Job job, ConversionFile cf);

}
