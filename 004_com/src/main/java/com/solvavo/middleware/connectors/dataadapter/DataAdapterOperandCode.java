/*
 * Maps operation code names to factories for their operand implementations. Codes with a null
 * factory have no operand and resolve to null.
 */
package com.solvavo.middleware.connectors.dataadapter;

import java.util.function.Supplier;

public enum DataAdapterOperandCode {
	login(null),
	logout(null),
	create(CreateOperand::new),
	update(UpdateOperand::new),
	partialupdate(PartialUpdateOperand::new),
	delete(DeleteOperand::new),
	get(null),
	query(QueryOperand::new),
	bulkcreate(null),
	bulkupdate(null),
	bulkdelete(null),
	service(ServiceOperand::new),
	queryBinary(QueryBinaryOperand::new),
	createBinary(CreateBinaryOperand::new),
	updateBinary(UpdateBinaryOperand::new),
	deleteBinary(DeleteBinaryOperand::new),
	microservice(MicroserviceOperand::new),
	;

	private final Supplier<? extends DataAdapterOperand> operandCreator;

	private DataAdapterOperandCode(Supplier<? extends DataAdapterOperand> operandCreator) {
		this.operandCreator = operandCreator;
	}

	/**
	 * Scans every constant, comparing names without regard to case, and calls the factory anew for
	 * each lookup. For example, "PartialUpdate" yields a new PartialUpdateOperand, while "partial
	 * update" (with a space), "get" or an unknown code yields null.
	 */
	public static DataAdapterOperand getOperand(String opCode) {
		Supplier<? extends DataAdapterOperand> operandCreator = null;
		for (DataAdapterOperandCode code : DataAdapterOperandCode.values()) {
			if (code.nameEquals(opCode)) {
				operandCreator = code.operandCreator;
			}
		}
		return operandCreator != null ? operandCreator.get() : null;
	}

	public boolean nameEquals(String opCode) {
		return this.toString().equalsIgnoreCase(opCode);
	}
}
