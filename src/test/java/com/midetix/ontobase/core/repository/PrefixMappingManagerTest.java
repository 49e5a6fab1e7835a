/*
 * Tests PrefixMappingManager as a stored map from prefixes to namespace URIs: a new store starts
 * with default entries, a prefix set and flushed survives close and reopen, and clear followed by
 * flush leaves nothing after reopen.
 */
package com.midetix.ontobase.core.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.midetix.ontobase.core.common.CoreException;

import org.junit.Test;

public class PrefixMappingManagerTest {
	/**
	 * A new store holds the default prefixes; a prefix set and flushed is there after reopen.
	 */
	@Test
	public void defaultsAndReopen() throws CoreException {
		String name = "target/prefixes";
		PrefixMappingManager pm = new PrefixMappingManager(true, name, 1024 * 1024);
		assertEquals(RDF.getURI(), pm.getNsPrefixURI("rdf"));
		assertEquals("http://www.w3.org/2001/XMLSchema#", pm.getNsPrefixURI("xsd"));
		// A new store holds four default prefixes, so adding ex gives 5 after reopen.
		assertEquals(4, pm.getCount());
		pm.setNsPrefix("ex", "http://example.org/ns#");
		pm.flush();
		pm.close();

		pm = new PrefixMappingManager(false, name, 1024 * 1024);
		assertEquals(5, pm.getCount());
		assertEquals("http://example.org/ns#", pm.getNsPrefixURI("ex"));
		assertEquals(OWL.getURI(), pm.getNsPrefixURI("owl"));
		pm.close();
	}

	@Test
	public void clearLeavesNothing() throws CoreException {
		String name = "target/prefixes-clear";
		PrefixMappingManager pm = new PrefixMappingManager(true, name, 1024 * 1024);
		// Clearing removes the defaults too, which the reopen checks through the rdf lookup.
		pm.clear();
		pm.flush();
		pm.close();

		pm = new PrefixMappingManager(false, name, 1024 * 1024);
		assertEquals(0, pm.getCount());
		assertNull(pm.getNsPrefixURI("rdf"));
		pm.close();
	}
}
