// Stand-in for the step SDK of the sport data app (com.vivo.datashare.sport…stepImpl.IStepProvider):
// the source of today's step count.
package com.vivo.datashare.sport.query.stepImpl;

public interface IStepProvider {
    int queryTodayStep();
}
