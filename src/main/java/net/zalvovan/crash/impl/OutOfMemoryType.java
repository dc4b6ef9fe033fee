/*
 * Out-of-memory kinds, each carrying an integer code; the unset kind is -1.
 */
package net.zalvovan.crash.impl;

enum OutOfMemoryType {
	DEFAULT_VALUE(-1),
	VM_OUT_OF_MEMORY(1),
	NATIVE_OUT_OF_MEMORY(2);
	
	int code;
	private OutOfMemoryType(int type){
		code = type;
	}
	
	int getCode(){
		return code;
	}
}
