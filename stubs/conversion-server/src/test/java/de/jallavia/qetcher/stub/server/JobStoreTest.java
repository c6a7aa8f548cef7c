// Tests the replacement of the Qetcher conversion service, which cannot be had here.
package de.jallavia.qetcher.stub.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import de.jallavia.qetcher.client.model.v1.Job;
import de.jallavia.qetcher.client.model.v1.JobState;
import de.jallavia.qetcher.client.model.v1.MediaTypes;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobStoreTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Runnable> queue = new ArrayList<>();
	private JobStore store;
	private String fileId;

	@Before
	public void setUp() throws Exception {
		store = new JobStore("node", new Converters(new TikaMediaTypes(), folder.getRoot().toPath()), queue::add);
		fileId = store.addFile("hello store".getBytes(StandardCharsets.UTF_8), MediaTypes.TXT, null).getFileId();
	}

	private Job createJob() throws ServerException {
		return store.createJob(Collections.singletonList(fileId), null, MediaTypes.TXT, "test", null, Duration.ofHours(1));
	}

	private Job runQueued(final Job job) throws ServerException {
		queue.remove(0).run();
		return store.getJob(job.getJobId());
	}

	@Test
	public void jobRunsFromWaitingToSuccessWithResultFiles() throws Exception {
		final Job job = createJob();
		assertThat(job.getState(), is(JobState.WAITING));

		final Job done = runQueued(job);
		assertThat(done.getState(), is(JobState.SUCCESS));
		assertThat(done.getResultFileIds(), hasSize(1));
		assertThat(new String(store.getContent(done.getResultFileIds().get(0)), StandardCharsets.UTF_8), containsString("hello store"));
	}

	@Test
	public void onlyJobsNotDoneCanBeCanceled() throws Exception {
		final Job canceled = store.cancelJob(createJob().getJobId());
		assertThat(canceled.getState(), is(JobState.CANCELED));
		assertThat(runQueued(canceled).getState(), is(JobState.CANCELED));
		assertThat(store.getJob(canceled.getJobId()).getResultFileIds(), is(empty()));

		final Job done = runQueued(createJob());
		assertThat(assertThrows(ServerException.class, () -> store.cancelJob(done.getJobId())).getStatus(), is(409));
		assertThat(store.getJob(done.getJobId()).getState(), is(JobState.SUCCESS));
	}

	@Test
	public void unknownConversionGivesErrorJob() throws Exception {
		final Job job = store.createJob(Collections.singletonList(fileId), null, MediaTypes.PNG, null, null, null);
		assertThat(job.getState(), is(JobState.ERROR));
		assertThat(job.getError().getStatus(), is("422"));
		assertThat(queue, is(empty()));
	}

	@Test
	public void deletedOrExpiredJobTakesItsResultFiles() throws Exception {
		final Job deleted = runQueued(createJob());
		store.deleteJob(deleted.getJobId());
		assertThat(assertThrows(ServerException.class, () -> store.getFile(deleted.getResultFileIds().get(0))).getStatus(), is(404));

		final Job expired = runQueued(createJob());
		store.expire(Instant.now());
		assertThat(store.getJob(expired.getJobId()).getState(), is(JobState.SUCCESS));
		store.expire(Instant.now().plus(Duration.ofHours(2)));
		assertThrows(ServerException.class, () -> store.getJob(expired.getJobId()));
		assertThrows(ServerException.class, () -> store.getFile(expired.getResultFileIds().get(0)));
		assertThat(store.getFile(fileId).getFileId(), is(fileId));
	}
}
