// Tests the replacement of the Qetcher conversion service, which cannot be had here.
package de.jallavia.qetcher.stub.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.is;

import de.jallavia.qetcher.client.model.v1.Conversion;
import de.jallavia.qetcher.client.model.v1.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsWhatItCanDoWithConcreteAudioAndVideoSources() throws Exception {
		final Converters converters = new Converters(new TikaMediaTypes(), folder.getRoot().toPath());
		final List<Conversion> conversions = converters.getAvailableConversions("node").stream()
				.map(available -> available.getConversion())
				.collect(Collectors.toList());

		final List<String> audioVideo = conversions.stream()
				.filter(conversion -> conversion.getFrom().isCompatible(MediaType.valueOf("audio/*"))
						|| conversion.getFrom().isCompatible(MediaType.valueOf("video/*")))
				.map(conversion -> conversion.getFrom() + " > " + conversion.getTo())
				.collect(Collectors.toList());
		assertThat(audioVideo, hasItems("audio/x-wav > audio/mpeg", "audio/wav > audio/ogg", "video/mp4 > image/jpeg",
				"video/quicktime > video/ogg", "*/* > application/json", "*/* > text/plain"));
		assertThat(audioVideo.stream().filter(s -> s.contains("*") && !s.startsWith("*/*")).count(), is(0L));

		final Conversion pdfToPng = conversions.stream()
				.filter(conversion -> conversion.getTo().getFullType().equals("image/png"))
				.findFirst().get();
		assertThat(pdfToPng.getFrom().getFullType(), is("application/pdf"));
		assertThat(pdfToPng.getSupportedParameters(), containsInAnyOrder("resolution", "pages"));

		// aliases match under Tika's names; a conversion that is not listed is not found
		assertThat(converters.find(MediaType.valueOf("audio/vnd.wave"), MediaType.valueOf("audio/x-mpeg")).get().converterId, is(Converters.FFMPEG));
		assertThat(converters.find(MediaType.valueOf("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
				MediaType.valueOf("application/pdf")).get().converterId, is(Converters.LIBREOFFICE));
		assertThat(converters.find(MediaType.valueOf("audio/x-wav"), MediaType.valueOf("image/png")).isPresent(), is(false));
	}
}
