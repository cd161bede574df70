/*
 * Renders a join clause made of the join type, the joined table and the match conditions joined
 * with AND. For example, with type LEFT, a table rendering as orders and two matches rendering as
 * a = b and c = d, the result is " LEFT JOIN orders ON a = b AND c = d".
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.solvavo.middleware.appservices.common.dataaccess.dto.TableDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JoinDto extends CriteriaDto {

	private TableDto table;
	
	/**
	 * Inserted verbatim before JOIN, so it holds a keyword such as INNER or LEFT; a null renders
	 * as the text null.
	 */
	private String joinType;
	
	private List<MatchDto> match = new ArrayList<MatchDto>();

	public TableDto getTable() {
		return table;
	}

	public void setTable(TableDto table) {
		this.table = table;
	}

	public String getJoinType() {
		return joinType;
	}

	public void setJoinType(String joinType) {
		this.joinType = joinType;
	}

	public List<MatchDto> getMatch() {
		return match;
	}

	public void setMatch(List<MatchDto> match) {
		this.match = match;
	}

	@Override
	public String toString(){
		String returnString = null;
		// Starts with a space so the clause can be concatenated straight after preceding query
		// text.
		returnString = " "+joinType+" JOIN "+table.toString()+" ON ";
		for(int i=0; i<match.size(); i++){
			MatchDto matchItem = match.get(i);
			if(matchItem != null){
				returnString += matchItem.toString();
				// AND follows each non-null item that is not at the last index of the list.
				if( (i+1) < match.size() ){
					returnString += " AND ";
				}
			}
		}
		return returnString;
	}

	/**
	 * Same construction, passing mode to the table and to each match.
	 */
	@Override
	public String toString(int mode) {
		String returnString = null;
		returnString = " "+joinType+" JOIN "+table.toString(mode)+" ON ";
		for(int i=0; i<match.size(); i++){
			MatchDto matchItem = match.get(i);
			if(matchItem != null){
				returnString += matchItem.toString(mode);
				if( (i+1) < match.size() ){
					returnString += " AND ";
				}
			}
		}
		return returnString;
	}
	
}
