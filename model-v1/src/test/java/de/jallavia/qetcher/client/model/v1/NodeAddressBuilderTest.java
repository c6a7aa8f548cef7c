/*
 * Pins down how the node address builder parses a host:port string and how the parsed result
 * renders. A port that is missing, non-numeric or negative must make build throw
 * IllegalArgumentException.
 */
package de.jallavia.qetcher.client.model.v1;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class NodeAddressBuilderTest {
	@Test(expected = IllegalArgumentException.class)
	public void illegalTest1() {
		Builders.nodeAddress().address("noport").build();
	}

	@Test(expected = IllegalArgumentException.class)
	public void illegalTest2() {
		Builders.nodeAddress().address("invalidport:bla").build();
	}

	@Test(expected = IllegalArgumentException.class)
	public void illegalTest3() {
		Builders.nodeAddress().address("invalidport:-1").build();
	}

	@Test
	public void nameTest() {
		// Host names and IPv4 addresses keep the same text in getHost and toHostUriString and are
		// never bracketed.
		final NodeAddress nodeAddress = Builders.nodeAddress().address("nodehost.example:80").build();
		Assert.assertThat(nodeAddress.getHost(), Matchers.is("nodehost.example"));
		Assert.assertThat(nodeAddress.getPort(), Matchers.is(80));
		Assert.assertThat(nodeAddress.toHostUriString(), Matchers.is("nodehost.example"));
		Assert.assertThat(nodeAddress.toUriString(), Matchers.is("nodehost.example:80"));
	}

	@Test
	public void ipv4Test() {
		final NodeAddress nodeAddress = Builders.nodeAddress().address("127.0.0.1:80").build();
		Assert.assertThat(nodeAddress.getHost(), Matchers.is("127.0.0.1"));
		Assert.assertThat(nodeAddress.getPort(), Matchers.is(80));
		Assert.assertThat(nodeAddress.toHostUriString(), Matchers.is("127.0.0.1"));
		Assert.assertThat(nodeAddress.toUriString(), Matchers.is("127.0.0.1:80"));
	}

	@Test
	public void ipv6Test() {
		// Bracketed IPv6 host: the brackets are dropped from getHost but restored by
		// toHostUriString and toUriString.
		final NodeAddress nodeAddress = Builders.nodeAddress().address("[::1]:80").build();
		Assert.assertThat(nodeAddress.getHost(), Matchers.is("::1"));
		Assert.assertThat(nodeAddress.getPort(), Matchers.is(80));
		Assert.assertThat(nodeAddress.toHostUriString(), Matchers.is("[::1]"));
		Assert.assertThat(nodeAddress.toUriString(), Matchers.is("[::1]:80"));
	}

	@Test
	public void ipv6Test2() {
		// Without brackets the port is expected after the last colon, so ::1:80 parses as host ::1
		// and port 80, rendering exactly as in the bracketed case.
		final NodeAddress nodeAddress = Builders.nodeAddress().address("::1:80").build();
		Assert.assertThat(nodeAddress.getHost(), Matchers.is("::1"));
		Assert.assertThat(nodeAddress.getPort(), Matchers.is(80));
		Assert.assertThat(nodeAddress.toHostUriString(), Matchers.is("[::1]"));
		Assert.assertThat(nodeAddress.toUriString(), Matchers.is("[::1]:80"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void ipv6IllegalTest1() {
		// An opening bracket with no closing bracket is rejected, whether or not a port follows.
		Builders.nodeAddress().address("[::1").build();
	}

	@Test(expected = IllegalArgumentException.class)
	public void ipv6IllegalTest2() {
		Builders.nodeAddress().address("[::1:80").build();
	}
}
