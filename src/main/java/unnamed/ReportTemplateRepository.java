/*
 * Access to report templates: delete by name, find one by Long id as an Optional, or list all or
 * search with a filter and text, getting MinReportTemplate summaries.
 */
package unnamed;

import java.util.Collection;
import java.util.Optional;

import wc.config.adapter.common.reporttemplates.entity.MinReportTemplate;
import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;

public interface ReportTemplateRepository {

	void delete(String name);

	Optional<ReportTemplate> findById(Long id);

	Collection<MinReportTemplate> findAll();

	Collection<MinReportTemplate> search(String filter, String searchText);

    String getName();

}
