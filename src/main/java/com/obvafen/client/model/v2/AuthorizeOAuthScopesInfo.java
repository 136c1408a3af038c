/*
 * Wraps the OAuth scopes list from JSON and answers whether any entry grants a given scope.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AuthorizeOAuthScopesInfo
{

	private List<OAuthScope> scopes;

	@JsonProperty("scopes")
	public List<OAuthScope> getScopes()
	{
		return scopes;
	}

	@JsonProperty("scopes")
	public void setScopes(List<OAuthScope> scopes)
	{
		this.scopes = scopes;
	}
	
	@JsonIgnore
	public boolean hasScopes()
	{
		return scopes!=null && scopes.size()>0;
	}
	
	@JsonIgnore
	public boolean hasScope(String scope)
	{
		// A null or empty list returns false without looping. Otherwise the first entry whose
		// hasScope matches returns true.
		if(hasScopes())
		for(OAuthScope s : scopes)
		{
			if(s.hasScope(scope))
				return true;
		}
		return false;
	}

}
