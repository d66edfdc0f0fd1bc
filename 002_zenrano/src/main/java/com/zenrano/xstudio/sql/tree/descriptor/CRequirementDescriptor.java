/*
 * Carries one requirement's data between callers as public fields. It holds a name and key, status
 * and priority, coverage, risk scores, SMART and INVEST scores, a freeze status and the owning
 * project. Callers read and write the fields directly. Which fields a constructor fills depends on
 * the overload chosen, and every field it skips stays at Java's default of 0 or null.
 */
package com.zenrano.xstudio.sql.tree.descriptor;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

public class CRequirementDescriptor extends CDescriptor {
	public int id;
	public String name, key;
	public short status, priority, coverage, riskUsage, riskComplexity, riskMaturity, riskImpact, risk;
	public short smartS, smartM, smartA, smartR, smartT;
	public short smart;
	public short investI, investN, investV, investE, investS, investT;
	public short invest;
	public short freezeStatus;
	public int projectId;
	public String projectName, url;

	public CRequirementDescriptor() {
		// The empty requirement gets status and priority -1, coverage and risk 0, id 0, an empty
		// key and projectId -1, through the five-argument overload.
		this("", (short) -1, (short) -1, (short) 0, (short) 0);
	}

	public CRequirementDescriptor(String name, short status, short priority, short coverage, short risk) {
		// The smart, invest and freezeStatus scores are passed as 0, and projectId as -1.
		this(0, name, "", status, priority, coverage, risk, (short) 0, (short) 0, (short) 0, -1, "", "");
	}

	public CRequirementDescriptor(String name, short status, short priority, short coverage, short risk, short smart, short invest) {
		this(0, name, "", status, priority, coverage, risk, smart, invest, (short) 0, -1, "", "");
	}

	/**
	 * Only the summary risk, smart and invest scores are set here; the four risk factors and the
	 * SMART and INVEST letter fields stay 0.
	 */
	public CRequirementDescriptor(int id, String name, String key, short status, short priority, short coverage, short risk, short smart, short invest, short freezeStatus, int projectId, String projectName, String url) {
		this.id = id;
		this.name = name;
		this.key = key;
		this.status = status;
		this.priority = priority;
		this.coverage = coverage;
		this.risk = risk;
		this.smart = smart;
		this.invest = invest;
		this.freezeStatus = freezeStatus;
		this.projectId = projectId;
		this.projectName = projectName;
		this.url = url;
	}

	/**
	 * This overload sets the four risk factors instead, leaving the summary risk, smart and invest
	 * at 0.
	 */
	public CRequirementDescriptor(int id, String name, String key, short status, short priority, short coverage, short riskUsage, short riskComplexity, short riskMaturity, short riskImpact, short freezeStatus, int projectId, String projectName, String url) {
		this.id = id;
		this.name = name;
		this.key = key;
		this.status = status;
		this.priority = priority;
		this.coverage = coverage;
		this.riskUsage = riskUsage;
		this.riskComplexity = riskComplexity;
		this.riskMaturity = riskMaturity;
		this.riskImpact = riskImpact;
		this.freezeStatus = freezeStatus;
		this.projectId = projectId;
		this.projectName = projectName;
		this.url = url;
	}

	public String toString() {
		// The key, the SMART and INVEST scores and the project fields are left out of this text.
		return "(" + id + " " + name + " status=" + status + " priority=" + priority + " coverage=" + coverage + " risk=" + risk + " freezeStatus=" + freezeStatus + ") - " + url;
	}
}
