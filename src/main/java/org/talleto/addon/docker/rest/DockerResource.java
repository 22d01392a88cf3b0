/*
 * Registers a prototype-scoped Spring component at the JAX-RS path "docker", tagged with Docker
 * activity details, whose behaviour comes entirely from its base class.
 */
package org.talleto.addon.docker.rest;

import jakarta.ws.rs.Path;

import org.talleto.activity.ActivityDetails;
import org.talleto.common.repo.PackageType;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
@Path("docker")
@ActivityDetails(PackageType.DOCKER)
public class DockerResource extends DockerResourceBase {
}
