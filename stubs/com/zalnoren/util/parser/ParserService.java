/* Stand-in for the maker's platform library, which cannot be had: only what the agent calls. */
package com.zalnoren.util.parser;

/** Runs console command lines in the gateway's shell. */
public interface ParserService {
	ParserService getInstance();

	void parseCommand(String command);
}
