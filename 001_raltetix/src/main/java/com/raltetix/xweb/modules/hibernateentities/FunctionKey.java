/*
 * Composite identifier of a function: a module id plus a function id. Two keys are equal only when
 * both parts are non-null and equal, so a key with a null part is not equal even to itself. The
 * hash is computed lazily and kept in a volatile field, and every setter resets that field to zero
 * so the next hashCode recomputes it.
 */
package com.raltetix.xweb.modules.hibernateentities;

import java.io.Serializable;

public class FunctionKey implements Serializable {
	
	private static final long serialVersionUID = 4035758371683534216L;
	/**
	 * Zero means "not computed yet". A hash that really is 0 is therefore recomputed on every
	 * call.
	 */
	private volatile int hashValue=0;
	private String functionId;
	private String moduleId;
	
	public FunctionKey() {

	}

	public FunctionKey(String moduleId, String id) {
		functionId = id;
		this.moduleId = moduleId;
	}

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		hashValue = 0;
		this.functionId = functionId;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String module) {
		hashValue = 0;
		this.moduleId = module;
	}

	/**
	 * Copies only the module's id, and module must be non-null.
	 */
	public void setModule(Module module) {
		hashValue = 0;
		this.moduleId = module.getId();
	}

	public boolean equals(Object rhs) {
		if (rhs == null)
			return false;

		if (!(rhs instanceof FunctionKey))
			return false;

		FunctionKey that = (FunctionKey) rhs;
		if (this.getFunctionId() == null || that.getFunctionId() == null)
			return false;

		if (!(this.getFunctionId().equals(that.getFunctionId())))
			return false;
		if (this.getModuleId() == null || that.getModuleId() == null)
			return false;

		if (!(this.getModuleId().equals(that.getModuleId())))
			return false;

		return true;
	}

	public int hashCode() {
		// With both parts null the hash is 17*37+0 = 629, then 629*37+0 = 23273. Null parts hash
		// as 0, while equals treats them as unequal.
		if (hashValue == 0) {
			int result = 17;
			int functionIdValue = this.getFunctionId() == null ? 0 : this.getFunctionId().hashCode();
			result = result * 37 + functionIdValue;
			int tbModulesValue = this.getModuleId() == null ? 0 : this.getModuleId().hashCode();
			result = result * 37 + tbModulesValue;
			this.hashValue = result;
		}
		return this.hashValue;
	}
	
	public String toString() {
		// Gives "moduleId|functionId". String.valueOf turns a null module id into "null".
		return new StringBuilder(String.valueOf(moduleId)).append("|").append(getFunctionId()).toString();
	}

}
