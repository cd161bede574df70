package com.wellato.component.audit;

public interface Auditor {
}
