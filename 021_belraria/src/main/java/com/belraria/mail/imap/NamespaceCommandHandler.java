package com.belraria.mail.imap;

import com.belraria.mail.exceptions.SyncFailedException;

import java.io.IOException;
import java.io.InterruptedIOException;

public class NamespaceCommandHandler extends ImapCommandHandler
{
	private String personalFolderRoot = null;
	private String personalFolderDelimiter = null;
	
	// these are xxxRoot so we don't overwrite Personal's variables
	private String folderRoot = null;
	private String folderDelimiter = null;
	
	
	//------------------------------------------------------------------------------------------------------------------
	NamespaceCommandHandler(ImapProtocolClient protocolClient) throws InterruptedIOException, IOException
	{
		super(protocolClient, "namespace");
	}

	//------------------------------------------------------------------------------------------------------------------
	// Namespace interpreter
	// Parses "* NAMESPACE" followed by the personal, other users' and shared namespaces.
	// Each namespace is NIL or a list of ( "prefix" "delimiter" ) items;
	// only the personal namespace's prefix and delimiter are kept.
	
	@Override
	boolean handleUntaggedResponse(String line) throws SyncFailedException 
	{
		try {
			// Literals are inlined first so the tokenizer sees a single line. A null result means
			// the response is rejected.
			line = fetchLiterals(line);
			if (line == null) {
				return false;
			}

			Rfc3501Tokenizer t = new Rfc3501Tokenizer(line);

			//
			// "* "
			//
			if (t.next() != '*') {
				return false;
			}
			if(t.next() != ' ') {
				return false;
			}

			//
			// "* NAMESPACE" 
			//
			if(t.next() != 'I' || ! t.match(Rfc3501Tokenizer.NAMESPACE_STRING)) {
				return false;
			}
			if(t.next() != ' ') {
				return false;
			}

			//
			// "* NAMESPACE ( namespace-items )"
			//
			t.next();
			if(!parseNamespace(t)) {
				return false;
			}
			// This copy must be taken before the next parseNamespace call, because each call
			// resets folderRoot and folderDelimiter.
			personalFolderRoot = folderRoot;				// save since folderRoot will change while parsing...
			personalFolderDelimiter = folderDelimiter;		// ...the remaining namespaces
			if(t.tokenType != ' ') {
				return false;
			}

			//
			// "* NAMESPACE ( namespace-items ) ( namespace-items )"
			//
			t.next();
			// The second and third groups are only checked for valid syntax; their values are
			// overwritten and discarded.
			if(!parseNamespace(t)) {
				return false;
			}
			if(t.tokenType != ' ') {
				return false;
			}

			//
			// "* NAMESPACE ( namespace-items ) ( namespace-items ) ( namespace-items )"
			//
			t.next();
			if(!parseNamespace(t)) {
				return false;
			}
			
			// The response is accepted only if all three groups parse. After a partial failure,
			// the personal values may already be set.
			return true;
		}
		catch(Rfc3501TokenizerException e) {
			logger.warning("Problem parsing namespace response", e);
		}
		return false;
	}
	
	boolean parseNamespace(Rfc3501Tokenizer t) throws Rfc3501TokenizerException
	{
		// A NIL namespace leaves both fields null, so a NIL personal namespace gives null root and
		// delimiter.
		folderRoot = null;
		folderDelimiter = null;
		
		//
		// Deal with NIL ...
		//
		char token = t.tokenType;
		if (token == 'I' && t.match(Rfc3501Tokenizer.NIL_STRING)) {
			t.next();
			return true;
		}
	
		//
		// "( namespace-items" ...
		//
		if (token != '(') {
			return false;
		}
		// When a group has several items, each one overwrites the last, so the final item's prefix
		// and delimiter are the ones kept.
		for (token = t.next(); token == '('; token = t.next()) {
			//
			// Once more the token following each "(" should be a namespace array
			//
			t.next();
			if(!parseNamespaceItem(t)) {
				return false;
			}
			
			//
			// each item is closed by ")"
			//
			if (t.tokenType != ')') {
				return false;
			}
		}
		
		if(token != ')') {
			return false;
		}
		t.next();
		
		return true;
	}
	
	boolean parseNamespaceItem(Rfc3501Tokenizer t) throws Rfc3501TokenizerException
	{
		//
		// The prefix must be a string
		//
		if (t.tokenType != 'S') {
			return false;
		}
		folderRoot = t.value();

		if (t.next() != ' ') {
			return false;
		}
		t.next();
		// A NIL delimiter leaves folderDelimiter null, meaning a flat hierarchy.
		if (t.tokenType == 'S') {
			folderDelimiter = t.value();
			t.next();
		} else if (t.tokenType == 'I' && t.match(Rfc3501Tokenizer.NIL_STRING)){
			t.next();
		} else {
			return false;
		}

		// Namespace response extensions are parsed but their data is not used
		if(t.tokenType == ' ' && !parseNamespaceResponseExtension(t)) {
			return false;
		}
		
		return true;
	}
	
	private boolean parseNamespaceResponseExtension(Rfc3501Tokenizer t) throws Rfc3501TokenizerException
	{
		//
		// Skips over SP string SP ( string [ SP string ]* )
		//
		
		// X String
		t.next();
		if (t.tokenType != 'S') {
			return false;
		}
		t.next();

		// X SP (
		if (t.tokenType != ' ') {
			return false;
		}
		t.next();
		if (t.tokenType != '(') {
			return false;
		}

		// X SP ( S
		t.next();
		if (t.tokenType != 'S') {
			return false;
		}
		t.next();
		// Keeps consuming " string" pairs until the closing ")" appears.
		while(t.tokenType == ' ') {
			// X SP ( S [ SP S ]*
			t.next();
			if(t.tokenType != 'S') {
				return false;
			}
			t.next();
		}
		
		//check ')'
		if(t.tokenType != ')') {
			return false;
		}
		
		t.next();
		return true;
	}

	String getPersonalFolderRoot()  		{ return personalFolderRoot; }
	String getPersonalFolderDelimiter()  	{ return personalFolderDelimiter; }
}
